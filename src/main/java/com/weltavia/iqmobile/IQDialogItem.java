package com.weltavia.iqmobile;

/**
 * An entry of an IQDialog list. IQDialogDataAdapter keeps a list of them next to the JSON rows it
 * binds; no member is read from them.
 */
public class IQDialogItem {
}
