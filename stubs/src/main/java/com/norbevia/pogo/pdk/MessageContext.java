package com.norbevia.pogo.pdk;
public interface MessageContext  {
}
