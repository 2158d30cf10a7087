package com.weltavia.dal;

import java.util.Collection;

/**
 * A versioned set of string ids, merged into or replaced by update. purge(null) empties it.
 */
public interface IBBSetsHelper {
	public String getId();

	/*
	 * Returns the Ids in this Set. Ids parsed are to be a string
	 */
	public Collection<String> getItems();

	/*
	 * Updates this set with given source. If replace is set, then this set
	 * becomes copy of source, else union of this and source.
	 */
	public void update(long version, Iterable<String> source, boolean replace);

	/*
	 * Purge the items in this set. If filterIds is null, all Ids parsed are to
	 * be removed. Else only the Ids present in set represented by filterIds are
	 * to be removed
	 */
	public void purge(Collection<String> filterIds);

	/*
	 * Return the BBSet that represents the content of this IBBSetsHelper
	 * instance.
	 */
	public BBSet get();
}
