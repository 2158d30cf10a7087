package com.weltavia.push.IView;

/**
 * Registers this device with the push registry and removes it again.
 */
public interface IPushRegistryServiceHelper
{
	/**
	 * Register Push Notification Interface
	 */

	public void RegisterDevice();

	public void UnRegisterDevice();
}
