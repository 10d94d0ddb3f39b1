package com.lorvemex.android.sdk.a;

@SuppressWarnings("JoinDeclarationAndAssignment")
public final class t {

    public static final String a(int v) {
        return b(v);
    }

    public static String b(final int n) {
        String name;

        // Only 1 and 2 map to a name; any other value throws NullPointerException through throw
        // null.
        switch (n) {
            case 1:
                name = "__ldwbu";
                break;
            case 2:
                name = "__ldwbu__";
                break;
            default:
                throw null;
        }

        return name;
    }
}
