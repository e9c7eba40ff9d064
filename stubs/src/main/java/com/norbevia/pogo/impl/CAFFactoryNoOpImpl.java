package com.norbevia.pogo.impl;
public class CAFFactoryNoOpImpl implements com.norbevia.pogo.pdk.CAFFactory {
}
