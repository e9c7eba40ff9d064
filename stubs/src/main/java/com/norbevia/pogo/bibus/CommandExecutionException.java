package com.norbevia.pogo.bibus;
public class CommandExecutionException extends Exception {
}
