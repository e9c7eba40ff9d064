package com.ibm.cognos.pogo.zipi;
public class ZipiAPI  {
}
