// Stand-in for the chart recommendation library's RulesLibrary (not served by any registry): the rules handed to the libraries' parameter factories;
// the stand-in's rules are built into VCV5Lib, so it holds none.
package com.ibm.aurora.rare.core.rule;

public class RulesLibrary
{
}
