/*
 * Holds one push notification factory for the whole process in a static field. GetPlatformFactory
 * returns null until a factory is set, and after that it returns the first non-null factory that
 * was stored.
 */
package com.weltavia.push.framework;

import com.weltavia.push.IView.IPushNotificationFactory;

/**
 * Instance of factory of Notification type locator
 * 
 * 
 */
public class PlatformFactoryLocator
{
	private static IPushNotificationFactory	sPlatformFactory	= null;

	private PlatformFactoryLocator()
	{

	}

	public static IPushNotificationFactory GetPlatformFactory()
	{
		return sPlatformFactory;
	}

	public static void SetPlatformFactory(
		IPushNotificationFactory pushNotificationFactory)
	{
		// A call only takes effect while nothing is stored, so a later factory never replaces an
		// earlier one.
		if (sPlatformFactory == null)
		{
			PlatformFactoryLocator.sPlatformFactory = pushNotificationFactory;
		}
		
	}

}
