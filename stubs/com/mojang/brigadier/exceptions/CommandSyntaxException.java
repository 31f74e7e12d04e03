// Stand-in for the host (Mojang's brigadier): a command line the dispatcher cannot run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
