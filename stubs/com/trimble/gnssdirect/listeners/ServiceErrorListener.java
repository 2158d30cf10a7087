// Stand-in for the Trimble GNSS SDK listener: told of an SDK service error.
package com.trimble.gnssdirect.listeners;

import com.trimble.gnssdirect.dataobjects.ServiceError;

public interface ServiceErrorListener {
    void onServiceError(ServiceError serviceError);
}
