/*
 * Adds nothing to DeviceInfoBean; it only gives that bean another type name.
 */
package com.dorsavik.android.orbit.Xutils.entity;

import com.dorsavik.android.orbit.Xutils.bean.DeviceInfoBean;

public class Device extends DeviceInfoBean{

}
