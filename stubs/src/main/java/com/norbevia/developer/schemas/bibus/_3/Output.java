// Stand-in for the SDK data type Output (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Output extends BaseClass
{
}
