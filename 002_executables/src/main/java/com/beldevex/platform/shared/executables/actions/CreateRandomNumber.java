/*
 * Fills six output fields with values drawn from one java.util.Random seeded with
 * System.nanoTime(). The int can be bounded by the single input field. Each execute call builds a
 * new generator and overwrites the outputs of any earlier run. It then reports the run as a
 * boolean result, which is false if drawing any value throws.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Random;

@ActionDescriptor(name="Create Random Number",
				  description = "Creates a Random number according to specified inputs.",
				  category = "Math")
public class CreateRandomNumber extends  Action {
	/**
	 * Optional bound. Only a positive value limits randomInt; zero, which is also the field's
	 * default, or a negative value leaves the whole int range.
	 */
	@ParameterDescriptor(description="Enter a number that the random number returning will be between zero and this number (applies to int type only),leave empty to any int.",
			 			 in=true,
			 			 out=false,
			 			 nullable=true)
	private int intBetweenZeroToThis;
	@ParameterDescriptor(description="Random boolean",
			 			 in=false,
			 			 out=true)
	private boolean randomBoolean;
	@ParameterDescriptor(description="Random double",
		 			     in=false,
		 			     out=true)
	private double randomDouble;
	@ParameterDescriptor(description="Random float",
				    	 in=false,
				    	 out=true)
	private float randomFloat;
	@ParameterDescriptor(description="Random Gaussian (double)",
				    	 in=false,
				    	 out=true)
	private double randomGaussian;
	@ParameterDescriptor(description="Random int",
				    	 in=false,
				    	 out=true)
	private int randomInt;
	@ParameterDescriptor(description="Random double",
			 			 in=false,
					     out=true)
	private long randomLong;


	private static final long serialVersionUID = -7393586405365837532L;

	@Override
	public Result execute() {
		try
		{
			// The generator is reseeded from the clock on every run, so repeated runs give
			// different values.
			Random rnd = new Random(System.nanoTime());
			setRandomBoolean(rnd.nextBoolean());
			// nextDouble and nextFloat both return values in the range from 0 inclusive to 1
			// exclusive.
			setRandomDouble(rnd.nextDouble());
			setRandomFloat(rnd.nextFloat());
			// Drawn from the standard normal distribution, with mean 0 and standard deviation 1.
			setRandomGaussian(rnd.nextGaussian());
			// The bound is exclusive. For example, a bound of 7 yields one of 0 to 6.
			if(getIntBetweenZeroToThis() > 0)
			{
				setRandomInt(rnd.nextInt(getIntBetweenZeroToThis()));
			}
			else
			{
				// Unbounded, so the result can be negative.
				setRandomInt(rnd.nextInt());
			}

			setRandomLong(rnd.nextLong());
		}
		catch (Exception ex){
			if (_log.isDebugEnabled()){_log.debug("Exception occurred",ex);}
			return new BooleanResult(false, "Exception occurred", ex);
		}

		return new BooleanResult(true, "Successfully created a random number.");
	}
	public int getIntBetweenZeroToThis() {
		return intBetweenZeroToThis;
	}
	public void setIntBetweenZeroToThis(int intBetweenZeroToThis) {
		this.intBetweenZeroToThis = intBetweenZeroToThis;
	}
	public boolean isRandomBoolean() {
		return randomBoolean;
	}

	public void setRandomBoolean(boolean randomBoolean) {
		this.randomBoolean = randomBoolean;
	}

	public double getRandomDouble() {
		return randomDouble;
	}

	public void setRandomDouble(double randomDouble) {
		this.randomDouble = randomDouble;
	}

	public float getRandomFloat() {
		return randomFloat;
	}

	public void setRandomFloat(float randomFloat) {
		this.randomFloat = randomFloat;
	}

	public double getRandomGaussian() {
		return randomGaussian;
	}

	public void setRandomGaussian(double randomGaussian) {
		this.randomGaussian = randomGaussian;
	}

	public int getRandomInt() {
		return randomInt;
	}

	public void setRandomInt(int randomInt) {
		this.randomInt = randomInt;
	}

	public long getRandomLong() {
		return randomLong;
	}

	public void setRandomLong(long randomLong) {
		this.randomLong = randomLong;
	}
	/**
	 * Runs the action once with a bound of 7 and prints the resulting int, which lies between 0
	 * and 6.
	 */
	public static void main(String[] args)
	{
		CreateRandomNumber randomNumber = new CreateRandomNumber();
		randomNumber.setIntBetweenZeroToThis(7);
		randomNumber.execute();
		System.out.println(randomNumber.getRandomInt());
	}
}
