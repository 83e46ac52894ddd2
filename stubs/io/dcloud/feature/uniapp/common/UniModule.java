// Stand-in for the uni-app runtime's module base class: the runtime creates the module and hands
// it the SDK instance of the page that calls it.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
