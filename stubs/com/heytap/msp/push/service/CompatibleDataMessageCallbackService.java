// Stand-in for the OPPO (Heytap) push SDK's service for the older (compatible) message channel;
// it works as DataMessageCallbackService does.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
