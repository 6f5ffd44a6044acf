/*
 * Stand-in for the outside library class com.nr.Complex (not served by any registry): an immutable
 * complex number with the members the suite calls.
 */
package com.nr;

public class Complex {

	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public double re() {
		return re;
	}

	public double im() {
		return im;
	}

	public Complex sub(Complex b) {
		return new Complex(re - b.re, im - b.im);
	}

	public Complex mul(Complex b) {
		return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
	}

	public Complex div(Complex b) {
		double d = b.re * b.re + b.im * b.im;
		return new Complex((re * b.re + im * b.im) / d, (im * b.re - re * b.im) / d);
	}

	public double abs() {
		return Math.hypot(re, im);
	}
}
