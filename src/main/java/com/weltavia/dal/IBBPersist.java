package com.weltavia.dal;

import com.weltavia.service.BBChangeInfo;

import java.util.Collection;

/**
 * Applies one blackbox result to local storage.
 */
public interface IBBPersist {
	/*
	 * Returns the BBChangeInfo collection for this persistance object
	 */
	public Collection<BBChangeInfo> update(IBBResultInfo resultInfo);
}
