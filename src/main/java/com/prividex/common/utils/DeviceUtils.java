/*
 * Holds one process-wide device id and turns it into a 36-character dashed GUID string, and
 * runTest checks that conversion against a table of inputs. setDeviceId must run before
 * getDeviceId or getDeviceIdAsGuid, which throw IllegalStateException while the id is null.
 */
package com.prividex.common.utils;

public class DeviceUtils
{
    /**
     * Public and static, so runTest writes test inputs here directly, bypassing the null check in
     * setDeviceId.
     */
    public static String deviceId_;
    
    public static void setDeviceId(String deviceId)
    {
        if (deviceId == null)
            throw new NullPointerException();
        deviceId_ = deviceId;
    }
    
    public static String getDeviceId()
    {
        if (deviceId_ == null)
            throw new IllegalStateException();
        return deviceId_;        
    }
    
    // Pads the device id with zeroes or truncates it to 32 characters, dashed as 8-4-4-4-12.
    public static String getDeviceIdAsGuid()
    {
        StringBuffer guid = new StringBuffer(getDeviceId());
        
        while (guid.length() < 32)
            guid.append("0");
        // Each pass removes the character at index 32, so a 40-character id keeps only its first
        // 32.
        while (guid.length() > 32)
            guid.deleteCharAt(32);
        // Dashes go in from the highest index down so each insert leaves the lower positions in
        // place, giving 8-4-4-4-12; for example, "012345678901" padded becomes
        // "01234567-8901-0000-0000-000000000000".
        guid.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
        
        return guid.toString();
    }
    
    // Checks getDeviceIdAsGuid against known values and throws a RuntimeException on any mismatch.
    // The original device id is restored afterwards.
    public static void runTest()
    {
        // The saved id is written back before each throw in this method and after every case
        // passes.
        final String savedId = deviceId_;
        try {
            class GuidTestData
            {
                GuidTestData(String deviceId, String guid) {deviceId_ = deviceId; guid_ = guid;}
                String deviceId_;
                String guid_;
            }
            // Expected values are the dashed 8-4-4-4-12 forms that getDeviceIdAsGuid returns.
            GuidTestData[] guidTests = new GuidTestData[] {
                    new GuidTestData("", "00000000-0000-0000-0000-000000000000"),
                    new GuidTestData("5", "50000000-0000-0000-0000-000000000000"),
                    new GuidTestData("12", "12000000-0000-0000-0000-000000000000"),
                    new GuidTestData("012345678901", "01234567-8901-0000-0000-000000000000"),
                    new GuidTestData("01234567890123456789012345678901", "01234567-8901-2345-6789-012345678901"),
                    new GuidTestData("0123456789012345678901234567890123456789", 
                                     "01234567-8901-2345-6789-012345678901"),
                    new GuidTestData("01234567890abcdef0123456789abcdef", "01234567-890a-bcde-f012-3456789abcde"),
                    new GuidTestData("01234567890abcdef0123456789abcdef01234567890abcdef",
                                     "01234567-890a-bcde-f012-3456789abcde")
            };
            for (int i = 0; i < guidTests.length; i++)
            {
                GuidTestData current = guidTests[i];
                DeviceUtils.deviceId_ = current.deviceId_;
                String guid = getDeviceIdAsGuid();
                // A FlipException raised here is caught below and turned into the same
                // RuntimeException as a mismatch.
                ValidationUtils.validateGuid(guid);
                if (!current.guid_.equals(guid)) {
                    deviceId_ = savedId;
                    throw new RuntimeException("getDeviceIdAsGuid test failed");
                }
            }
        }
        catch (FlipException e){
            deviceId_ = savedId;
            throw new RuntimeException("getDeviceIdAsGuid test failed");
        }
        deviceId_ = savedId;
    }
}
