package com.norbevia.pogo.pdk;
public class Fault  {
}
