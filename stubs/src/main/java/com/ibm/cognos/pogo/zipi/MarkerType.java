package com.ibm.cognos.pogo.zipi;
public enum MarkerType  {
}
