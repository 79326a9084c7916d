/*
 * Holds a login, a password and an API key that the constructor decrypts with CryptoUtils from
 * constant ciphertext strings using the key array, then hands out through plain getters.
 */
package app.core;

import app.util.CryptoUtils;

public class ApiKeys {
    // Placeholder: the real 16-byte key goes here
    private final byte[] xorKey = {
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    };
    private String login;
    private String password;
    private String apiKey;
    
    /**
     * Decryption runs once per instance, here; the getters only return what decryptString
     * produced, kept as it was returned.
     */
    public ApiKeys() {
        this.login = CryptoUtils.decryptString(xorKey, "8E3EB455D0D13C09D97B19617F3AB983");
        this.password = CryptoUtils.decryptString(xorKey, "386591B47F904CA28126BEDD935E0FAA");
        this.apiKey = CryptoUtils.decryptString(xorKey, "ACAE26ADC633401F569C095E1F1F40D9580D9BC3602238E76B73C211652B21BB");
    }
    
    public String getLogin() {
        return login;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getApiKey() {
        return apiKey;
    }
}
