package com.norbevia.pogo.pdk;
public class PogoException extends Exception {
}
