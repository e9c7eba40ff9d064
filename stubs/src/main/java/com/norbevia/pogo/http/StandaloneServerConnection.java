package com.norbevia.pogo.http;
public class StandaloneServerConnection extends ServerConnection {
}
