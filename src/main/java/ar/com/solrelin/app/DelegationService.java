/*
 * Service that adds nothing to BaseService; onCreate only calls the superclass.
 */
package ar.com.solrelin.app;

import launcher.BaseService;

public class DelegationService extends BaseService {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
