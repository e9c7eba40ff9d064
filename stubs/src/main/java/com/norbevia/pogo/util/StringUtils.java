package com.norbevia.pogo.util;
public class StringUtils  {
}
