package com.norbevia.pogo.http;
public class ServerConnection  {
}
