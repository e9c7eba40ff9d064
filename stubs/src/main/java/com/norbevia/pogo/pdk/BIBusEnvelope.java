package com.norbevia.pogo.pdk;
public class BIBusEnvelope extends SOAPEnvelope {
}
