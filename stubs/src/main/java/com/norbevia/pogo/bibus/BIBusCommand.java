package com.norbevia.pogo.bibus;
public abstract class BIBusCommand  {
}
