package com.ixtatec.luxor3;

import game2.DemoApp;
import game2.Game;

/**
 * Bundle entry that wraps game2.Game in a DemoApp.
 */
public class Luxor extends DemoApp
{

    public Luxor()
    {
        super(new Game());
    }
}
