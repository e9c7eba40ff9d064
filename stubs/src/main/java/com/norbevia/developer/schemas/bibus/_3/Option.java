// Stand-in for the SDK data type Option (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class Option
{
}
