// Stand-in for the Baidu face SDK's BDFaceSDKConfig (not served anywhere): the detector settings;
// the stand-in engine has none to set.
package com.baidu.idl.main.facesdk.model;

public class BDFaceSDKConfig {
}
