package com.weltavia.push.IView;

/**
 * Abstract Factory for getting Push Notification
 * platform
 * 
 * 
 */
public interface IPushNotificationFactory
{
	/**
	 * The notificationType argument is the same string kept by
	 * AbstractPushNotificationModel.getNotificationType.
	 */
	public INotification GetNotificationType(String notificationType);
}
