package com.norbevia.pogo.pdk.xml;
public class SAXReaderPool  {
}
