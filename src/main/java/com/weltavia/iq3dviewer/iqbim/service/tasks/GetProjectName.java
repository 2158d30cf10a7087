/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.weltavia.iq3dviewer.iqbim.service.tasks;

public class GetProjectName {
}
