/*
 * Holds one permission name string as a constant for other code to reference.
 */
package com.garsario.redalert;

public final class Manifest {
    public static final class permission {
        public static final String hjlmzbz="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.solrolin.hjlmzbz";
    }
}
