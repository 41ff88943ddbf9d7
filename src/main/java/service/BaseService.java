package service;

import android.app.Service;

/**
 * The base of the app's started services (QMService): a plain android Service; the work arrives
 * through onStartCommand and the service's own listeners.
 */
public abstract class BaseService extends Service {
}
