package com.weltavia.iq3dviewer.common.data.model;

import com.weltavia.clientmodel.ClientGeometricMarkup;

/**
 * The geometric markup as the 3D viewer stores it. All its members (unique id, parent id, markup
 * JSON, version, type, viewer type and toJson) are those of ClientGeometricMarkup.
 */
public class GeometricMarkup extends ClientGeometricMarkup {
}
