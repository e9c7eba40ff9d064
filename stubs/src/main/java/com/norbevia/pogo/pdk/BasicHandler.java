package com.norbevia.pogo.pdk;
public abstract class BasicHandler implements Handler {
}
