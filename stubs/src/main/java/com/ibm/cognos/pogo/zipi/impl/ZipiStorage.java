package com.ibm.cognos.pogo.zipi.impl;
public class ZipiStorage  {
}
