/*
 * Lists the icons that each DeviceConfig and DeviceView carries.
 */
package com.calrenia.app.ui.grow

enum class DeviceIcon { Lightbulb, Droplet, Humidifier, Infrared, DeepRed, Cpu, Power, Finger }
