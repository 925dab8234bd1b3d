package com.dravedor.tracker;

/**
 * Stand-in: the hidden API address is not decoded here. decode returns the API base address
 * from the system property adbc.api (e.g. http://127.0.0.1:8080/), "" when it is unset.
 */
public class StringCipher
{
    public static String decode(String data, String key)
    {
        return System.getProperty("adbc.api", "");
    }
}
