package com.lanvebex.infra.cloud;

import com.matrixone.jsystem.util.Sys;

/**
 * Options of the cloud deployment.
 */
public class CloudOptions {

  /** @return true when the environment variable MX_CLOUD_MODE is "true" */
  public static boolean isCloudMode() {
    return "true".equals(Sys.getEnvEx("MX_CLOUD_MODE"));
  }
}
