package com.pelvaro.radius.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
* This class provides a mechanism for denying the use of objects for a certain
* period of time. A TimeLimitedBlackList can be thought of as a list of objects
* with expiration times which is thread safe.
*
* Thread Safety: All the methods in this class are thread-safe.
**/

class TimeLimitedBlackList
{
	/**
	* A list of black listed objects.
	**/

	private HashMap m_list = null;

	/**
	* The duration in milliseconds for which objects are black listed.
	**/

	private long m_duration = 0;

	/**
	* The delay used for recovery mode.
	**/

	private long m_recoveryDelay = 0;

	/**
	* Constructor.
	* @param duration the duration in milliseconds to black list objects.
	* @param recoveryDelay the recovery delay for blacklisted objects added.
	**/

	public TimeLimitedBlackList(long duration, long recoveryDelay)
	{
		// m_list is also the lock. Every access, including in _filter and _handleRecovery, must
		// hold it.
		m_list = new HashMap(10);
		m_duration = duration;
		m_recoveryDelay = recoveryDelay;
	}

	/**
	* Add an object to black list.
	* @param obj the object to add to the black list.
	**/

	public void add(Object obj)
	{
		synchronized(m_list)
		{
			// Adding an object again resets its expiry from now, which can extend it.
			long expiration = System.currentTimeMillis() + m_duration;
			m_list.put(obj, new Record(expiration));
		}
	}

	/**
	* Filter an array of objects using the black list. If every object is
	* black listed then the lifetime of all entries is cut down to the recovery
	* delay and the array is filtered again.
	* @param array the array to filter. The original array is not modified.
	* @return the filtered array which does not contain any objects with an
	* entry on the black list. null is returned if all entries are black listed.
	**/

	public Object[] filterAndHandleRecovery(Object[] array)
	{
		// Throw an exception immediately if the array is null.

		if (array == null)
			throw new IllegalArgumentException("Asked to filter null array");

		// Get the current time and grab the mutex.

		long now = System.currentTimeMillis();

		synchronized(m_list)
		{
			// Attempt to filter the array.

			Object[] filtered = _filter(array, now);

			// If everything was filtered out then shorten the black listing
			// of all entries and try again.

			if (filtered == null)
			{
				// Recovery only shortens lifetimes, to now + m_recoveryDelay, and the retry uses
				// the same now. An entry is accepted only once that time has passed: with a 5000
				// ms delay, the entries pass on calls more than 5 s later.
				_handleRecovery(now);
				filtered = _filter(array, now);
			}
			return filtered;
		}
	}

	/**
	* Clean up the black list & remove expired entries.
	**/

	public void flush()
	{
		ArrayList expired = new ArrayList(10);
		long now = System.currentTimeMillis();

		// Grab the list mutex and iterate through the hash map marking expired
		// items.

		synchronized(m_list)
		{
			Iterator keys = m_list.keySet().iterator();
			while (keys.hasNext())
			{
				Object item = keys.next();
				// Expired keys are collected first and removed after the loop, because removing
				// during keySet iteration would throw ConcurrentModificationException.
				Record rec = (Record) m_list.get(item);
				if (rec.hasExpired(now))
					expired.add(item);
			}

			// Exit early if we do not have any expired items.

			if (expired.isEmpty())
				return;

			// Remove the expired items.

			Iterator expIter = expired.iterator();
			while (expIter.hasNext())
				m_list.remove(expIter.next());
		}
	}

	/**
	* Reduce the lifetime of every entry to the recovery delay.
	* @param now current system time.
	**/

	private void _handleRecovery(long now)
	{
		Iterator keys = m_list.keySet().iterator();
		while (keys.hasNext())
		{
			Record rec = (Record) m_list.get(keys.next());
			rec.reduceLifetime(now+m_recoveryDelay);
		}
	}

	/**
	* Filter an array of objects using the black list. The original
	* array is not modified.
	* @param src the array to filter.
	* @param now the current system time.
	* @return the filtered array which does not contain any objects with an
	* entry on the black list. null is returned if all entries are black listed.
	**/

	private Object[] _filter(Object[] src, long now)
	{
		// Filter the collection.

		Object[] filtered = new Object[src.length];
		// Null elements are skipped, and expired entries are removed from the list as they are
		// met. An empty src returns src itself, not null, while a src holding only nulls returns
		// null.
		int index = 0;
		for (int i = 0; i < src.length; i++)
		{
			// If we don't have an entry in the list then it is not black
			// listed. If we are in the list and have expired then remove
			// and add it to the accepted array. Otherwise it is black
			// listed so keep it out.

			if (src[i] == null) {
				continue;
			} else if (m_list.containsKey(src[i]) == false) {
				filtered[index++] = src[i];
			} else if (((Record) m_list.get(src[i])).hasExpired(now)) {
				m_list.remove(src[i]);
				filtered[index++] = src[i];
			}
		}

		// If we have removed nothing then return the source unchanged.

		if (index == src.length)
			return src;

		// If we have removed everything then return null.

		if (index == 0)
			return null;

		// Add all the accepted objects from the array.

		Object[] result = new Object[index];
		// Accepted objects fill filtered from index 0 in source order.
		for (int i = 0, j = 0; i < result.length; i++)
		{
			while (filtered[j] == null)
				j++;
			result[i] = filtered[j++];
		}

		// Return the filtered results.

		return result;
	}

	/**
	* This class provides a record for tracking black listed objects.
	**/

	private static class Record
	{
		/**
		* The system time at which the record expires.
		**/

		private long m_death = 0;

		/**
		* Constructor.
		* @param deathTime the system time at which this object expires.
		**/

		public Record(long deathTime)
		{
			m_death = deathTime;
		}

		/**
		* Test if this object has expired.
		* @param now the current system time against which to compare.
		* @return true if expired.
		**/

		public boolean hasExpired(long now)
		{
			// The comparison is strictly greater, so at exactly the death time the object is still
			// black listed.
			return now > m_death;
		}

		/**
		* Reduce the lifetime of this object to the death parameter.
		* @param death the new death time.
		**/

		public void reduceLifetime(long death)
		{
			// Never extends a lifetime, so recovery cannot keep an object listed longer than add
			// did.
			if (death < m_death)
				m_death = death;
		}
	}
}
