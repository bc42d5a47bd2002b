package com.brivetor.vsaclient.player;

// The request parameters of a DefaultSource: none.
public class DefaultParameters {
}
