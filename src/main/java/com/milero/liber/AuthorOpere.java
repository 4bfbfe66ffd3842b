/*
 * Splits one stored string at its first '|' into a display name and an album part. It also derives
 * a shortened name that is used as a directory name.
 */
package com.milero.liber;

public class AuthorOpere {
    private String opereName;

    public AuthorOpere(String name) {
        opereName = name;
    }

    public String getName() {
        String s = opereName;
        int k = s.indexOf('|');
        if (k > 0) s = s.substring( 0, k);
        return s;
    }

    public String getNameDir() {
        String s = getName();
        if (s.length()>50) s = s.substring(0, 49);
        // Names over 50 characters keep their first 49, then cut at '(' or '"' and trim. For
        // example, "Tosca (atto)|x" gives the directory name "Tosca".
        if (s.indexOf('(')>0) s = s.substring(0, s.indexOf('('));
        if (s.indexOf('\"')>0) s = s.substring(0, s.indexOf('\"'));
        return s.trim();
    }

    public String getAlbum() {
        String s = opereName;
        int k = opereName.indexOf('|');
        if (k>0) {
            s = s.substring(s.indexOf('|')+1);
        } else s = "";
        return s;
    }
}
