package com.norbevia.pogo.util;
public class NameValuePair  {
}
