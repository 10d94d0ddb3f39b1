/*
 * Turns a phase code into its name; of only forwards to nameOf, so both accept and reject the same
 * codes.
 */
package com.lorvemex.android.sdk.callbacks;

/**
 * The suppression covers nameOf, where name is declared first and assigned inside the switch.
 */
@SuppressWarnings("JoinDeclarationAndAssignment")
public final class HookPhase {

    public static final String of(int phase) {
        return nameOf(phase);
    }

    public static String nameOf(final int phase) {
        String name;

        // Only 1 and 2 map to a name; any other value throws NullPointerException through throw
        // null.
        switch (phase) {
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
