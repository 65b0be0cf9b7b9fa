// Stand-in for the ad SDK's DisplayCallback (outside library, not served by any registry): told when a policy dialog shows, closes or cannot show.
package com.adsdk.core.display.policy;

import com.common.base.policy.DialogPolicy;

public interface DisplayCallback extends DialogPolicy.Config {
}
