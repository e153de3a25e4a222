/*
 * Declares the licensing operations: requesting an emailed verification code, activating this
 * device with that code to get a LicenseTicket, reading cached status, refreshing a ticket and
 * getting the purchase URL. Only requestOtp, activate and refresh declare LicenseException;
 * cachedStatus and purchaseUrl declare no exception.
 */
package net.norvezo.salelicense

interface LicenseClientInterface {
    
    /**
     * 用邮箱取验证码。
     */
    @Throws(LicenseException::class)
    fun `requestOtp`(`email`: kotlin.String)
    
    /**
     * 用邮箱验证码激活本设备，返回票据。
     */
    @Throws(LicenseException::class)
    fun `activate`(`email`: kotlin.String, `code`: kotlin.String, `deviceId`: kotlin.String, `deviceName`: kotlin.String, `platform`: kotlin.String): LicenseTicket
    
    /**
     * 查询缓存的授权状态。
     */
    fun `cachedStatus`(`licenseToken`: kotlin.String?): LicenseStatus
    
    /**
     * 刷新票据。
     */
    @Throws(LicenseException::class)
    fun `refresh`(`licenseToken`: kotlin.String): LicenseTicket
    
    /**
     * 购买入口 URL。
     */
    fun `purchaseUrl`(): kotlin.String
    
    companion object
}
