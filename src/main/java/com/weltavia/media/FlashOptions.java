/*
 * Camera flash modes; a change makes CameraConfig.isChanged return true.
 */
package com.weltavia.media;

public enum FlashOptions { FLASH_AUTO, FLASH_ON, FLASH_OFF}
