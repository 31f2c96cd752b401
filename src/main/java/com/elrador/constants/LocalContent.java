/*
 * Tests a uid against one fixed string constant; null gives false.
 */
package com.elrador.constants;

public class LocalContent
{
    public static boolean isLocal(String uid)
    {
        return ("FFFFFFFFFFFFFFFFFFFFFF".equals(uid));
    }
}
