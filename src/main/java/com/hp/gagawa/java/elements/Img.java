package com.hp.gagawa.java.elements;

import com.hp.gagawa.java.Node;

public class Img extends Node {

	public Img(String alt, String src){
		super("img");
		setAttribute("alt", alt);
		setAttribute("src", src);
	}

	@Override
	public String write(){
		// Writes alt then src, in constructor order, and an explicit closing tag.
		return writeOpen() + writeClose();
	}
}
