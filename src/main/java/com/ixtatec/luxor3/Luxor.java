package com.ixtatec.luxor3;

import PLB.DemoApp;
import PLB.Game;

/**
 * Bundle entry that wraps PLB.Game in a DemoApp.
 */
public class Luxor extends DemoApp
{

    public Luxor()
    {
        super(new Game());
    }
}
