package com.norbevia.pogo.impl;
public class MessageContextImpl implements com.norbevia.pogo.pdk.MessageContext {
}
