package br.com.melronix.os;

/**
 * Constantes da build: identidade do app — nome do fornecedor (VENDOR_NAME), WhatsApp
 * (VENDOR_WHATSAPP) e URL do servidor de licenças (LICENSE_URL);
 * LICENSE_PUBLIC_KEY é a chave pública embarcada para verificar as licenças.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "br.com.melronix.os";
  public static final String BUILD_TYPE = "release";
  public static final String LICENSE_URL = "https://licenca.example/v1";
  public static final String LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0XRQUGFJCELS6DJRBFXfCHOTHN1m77m4xCDtMcemiCJG7TdN+w4Xl1SHqv6E2aTIS40y/DfjnefPRhlRk1y2g0rDl70rVr1SzABsyZ154bAjs3rifA9AIQR8Tmh1tAfMgsBja9tPmU1xqnve9TZWw3Kuo3wGzoM53nZYSTBJvcKwOGETb1srIyiPtrCzBTFes7wzz/sp9+Gp8GPzKkAHIt6yUOlTKBVXE0LNwPGGmiZXk1CW8SRhmLTjEkU8eKzhsGFnMXMqj/LbAUny1OEQQ5/sw3HsLomvvTjkrpf4n9wfCZoTFF5qXmviEDvVR8pIS2wYY0+WjCAFtM/na114eqhLA/fHpFnxHiRfhs7Tp3nuAoNbKPZZHK";
  public static final String VENDOR_NAME = "Exemplo";
  public static final String VENDOR_WHATSAPP = "5500900000000";
  public static final String VERSION_NAME = "2.6.7";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 20607;
}
