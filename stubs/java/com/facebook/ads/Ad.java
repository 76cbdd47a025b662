// Stand-in for Facebook Audience Network's Ad (audience-network-sdk): what an ad's callbacks are
// handed. Its callers read nothing of it.
package com.facebook.ads;

public interface Ad {
}
