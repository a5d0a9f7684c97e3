/*
 * Fits a sphere to a fixed number of 3D readings, keeping them in a ring buffer and computing the
 * fit only once the buffer is full. getResult runs the fit on its first call after filling and
 * caches it until reset, so samples added afterwards do not change the result. The fit reports
 * center, per-axis spread, radius, relative RMS error and a kappa figure derived from how the
 * points spread across the three axes.
 */
package com.gn.intelligentheadset.gninternal.impl;

import com.gn.intelligentheadset.gninternal.impl.telemetry.ScaledTriple;

import org.ejml.simple.SimpleMatrix;

public class SphereFitter
{
	private SampleBuffer samples;
	private FitResult result;

	private class SampleBuffer
	{
		SimpleMatrix readings;

		/**
		 * count saturates at capacity while writeIndex wraps, so once full the oldest reading is
		 * overwritten first.
		 */
		int count = 0;
		int capacity;
		int writeIndex = 0;

		SampleBuffer(int capacity)
		{
			this.readings = new SimpleMatrix(capacity, 3);
			this.capacity = capacity;
		}

		synchronized void addSample(ScaledTriple value)
		{
			readings.set(writeIndex, 0, value.x);
			readings.set(writeIndex, 1, value.y);
			readings.set(writeIndex, 2, value.z);

			writeIndex++;
			if (writeIndex >= capacity)
			{
				writeIndex = 0;
			}

			if (count < capacity)
			{
				count += 1;
			}
		}

		synchronized void reset()
		{
			count = 0;
			writeIndex = 0;
			readings.set(0.);
		}

		boolean isFull()
		{
			// A zero-capacity buffer never counts as full, so no fit is attempted on it.
			return count == capacity && capacity > 0;
		}

		private double mean(SimpleMatrix vector)
		{
			if (!vector.isVector() || vector.getNumElements() <= 0)
			{
				return 0.;
			}

			return vector.elementSum() / vector.getNumElements();
		}

		private SimpleMatrix addScalar(SimpleMatrix vector, double k)
		{
			vector = vector.copy();
			int n = vector.getNumElements();
			for (int i = 0; i < n; i++)
			{
				vector.set(i, vector.get(i) + k);
			}
			return vector;
		}

		private SimpleMatrix scale(SimpleMatrix vector, double k)
		{
			vector = vector.copy();
			int n = vector.getNumElements();
			for (int i = 0; i < n; i++)
			{
				vector.set(i, vector.get(i) * k);
			}
			return vector;
		}

		private double range(SimpleMatrix vector)
		{
			int n = vector.getNumElements();
			if (n == 0)
			{
				return 0.;
			}

			double low = vector.get(0);
			double high = low;

			for (int i = 1; i < n; i++)
			{
				double x = vector.get(i);
				if (x < low) low = x;
				if (x > high) high = x;
			}

			return high - low;
		}

		synchronized FitResult fitSphere()
		{
			if (!isFull()) return null;

			SimpleMatrix x = readings.extractVector(false, 0);
			SimpleMatrix y = readings.extractVector(false, 1);
			SimpleMatrix z = readings.extractVector(false, 2);

			double mx = mean(x);
			double my = mean(y);
			double mz = mean(z);

			SimpleMatrix xc = addScalar(x, -mx);
			SimpleMatrix yc = addScalar(y, -my);
			SimpleMatrix zc = addScalar(z, -mz);
			SimpleMatrix xx = x.elementMult(x);
			SimpleMatrix yy = y.elementMult(y);
			SimpleMatrix zz = z.elementMult(z);
			// kk is each sample's squared length |p|^2; subtracting the means turns |p|^2 = 2 p·c
			// + r^2 - |c|^2, which holds on a sphere, into the linear system built below from
			// covariances.
			SimpleMatrix kk = xx.plus(yy).plus(zz);

			SimpleMatrix fitA = new SimpleMatrix(3, 3); // least-squares system A * c = B for the sphere center c
			fitA.set(0, 0, mean(x.elementMult(xc)));
			fitA.set(0, 1, mean(x.elementMult(yc)));
			fitA.set(0, 2, mean(x.elementMult(zc)));
			fitA.set(1, 0, mean(y.elementMult(xc)));
			fitA.set(1, 1, mean(y.elementMult(yc)));
			fitA.set(1, 2, mean(y.elementMult(zc)));
			fitA.set(2, 0, mean(z.elementMult(xc)));
			fitA.set(2, 1, mean(z.elementMult(yc)));
			fitA.set(2, 2, mean(z.elementMult(zc)));
			fitA = scale(fitA, 2.);

			SimpleMatrix fitB = new SimpleMatrix(3, 1);
			fitB.set(0, 0, mean(kk.elementMult(xc)));
			fitB.set(1, 0, mean(kk.elementMult(yc)));
			fitB.set(2, 0, mean(kk.elementMult(zc)));

			SimpleMatrix solution = fitA.solve(fitB);
			double cx = solution.get(0, 0);
			double cy = solution.get(1, 0);
			double cz = solution.get(2, 0);

			SimpleMatrix rx = addScalar(x, -cx);
			SimpleMatrix ry = addScalar(y, -cy);
			SimpleMatrix rz = addScalar(z, -cz);
			SimpleMatrix r = rx.elementMult(rx).plus(ry.elementMult(ry))
					.plus(rz.elementMult(rz));
			// r now holds each sample's distance from the fitted center.
			for (int i = 0; i < r.getNumElements(); i++) r.set(i, Math.sqrt(r.get(i)));

			// The radius is the RMS distance, so rms below is the RMS deviation of the distances
			// from it.
			double radius = Math.sqrt(mean(rx.elementMult(rx)
					.plus(ry.elementMult(ry)).plus(rz.elementMult(rz))));

			SimpleMatrix error = addScalar(r, -radius);
			double rms = Math.sqrt(mean(error.elementMult(error)));

			SimpleMatrix ux = scale(rx, 1. / radius);
			SimpleMatrix uy = scale(ry, 1. / radius);
			SimpleMatrix uz = scale(rz, 1. / radius);

			// Each mean is the share of squared unit-vector length along one axis; since radius is
			// the RMS distance, the three add up to 1.
			double uxx = mean(ux.elementMult(ux));
			double uyy = mean(uy.elementMult(uy));
			double uzz = mean(uz.elementMult(uz));
			double c_kappa = (
					uxx * uxx +
							uyy * uyy +
							uzz * uzz
			);
			// c_kappa runs from about 0.577 when the points spread equally over all axes to 1 when
			// they lie along one axis; kappa = sqrt(c)(3 - c)/(1 - c), e.g. c 0.6 gives about
			// 4.65, and it grows without bound as c nears 1.
			c_kappa = Math.sqrt(c_kappa);
			double c_kappa_num = Math.sqrt(c_kappa) * (3. - c_kappa);
			double c_kappa_denom = (1. - c_kappa);
			double kappa = c_kappa_num / c_kappa_denom;

			FitResult result = new FitResult();
			result.sampleCount = count;
			// Center and extent are truncated to ints; extent is the max-minus-min spread of each
			// axis.
			result.center = new ScaledTriple((int) cx, (int) cy, (int) cz);
			result.extent = new ScaledTriple((int) range(xc), (int) range(yc), (int) range(zc));
			result.radius = radius;
			// -1 flags a zero radius, where no relative error can be formed.
			result.relativeError = radius > 0 ? rms / radius : -1;
			result.kappa = kappa;

			// Samples are copied in buffer row order, which after wrapping is not insertion order.
			result.samples = new ScaledTriple[count];
			for (int i = 0; i < count; i++)
				result.samples[i] = new ScaledTriple((int) x.get(i), (int) y.get(i), (int) z.get(i));

			return result;
		}
	}

	public class FitResult
	{
		int sampleCount = 0;
		ScaledTriple center;
		ScaledTriple extent;
		double radius = 0, relativeError = 0, kappa = Double.NaN;
		ScaledTriple[] samples;

		FitResult()
		{
			center = new ScaledTriple();
			extent = new ScaledTriple();
		}

		public int getSampleCount()
		{
			return this.sampleCount;
		}

		public int getRadius()
		{
			return (int) this.radius;
		}

		public int getRelativeErrorPercent()
		{
			// Truncates, e.g. a relative error of 0.034 gives 3.
			return (int) (this.relativeError * 100.);
		}

		public double getKappa()
		{
			return kappa;
		}

		public ScaledTriple getCenter()
		{
			return this.center;
		}

		public ScaledTriple getExtent()
		{
			return this.extent;
		}

		@Override
		public String toString()
		{
			return String.format("N:%d  C:(%d,%d,%d) R:%.0f sdf:%.0f k:%.2f",
					sampleCount,
					center.x, center.y, center.z,
					radius,
					relativeError * 100.0,
					kappa
			);
		}

		public ScaledTriple[] getSamples()
		{
			return this.samples;
		}
	}

	public SphereFitter(int n_samples)
	{
		this.samples = new SampleBuffer(n_samples);
		this.result = null;
	}

	public synchronized void addSample(ScaledTriple value)
	{
		this.samples.addSample(value);
	}

	public synchronized void reset()
	{
		this.result = null;
		this.samples.reset();
	}

	public int getFillPercent()
	{
		// Integer percent, e.g. 50 of 200 samples gives 25.
		return 100 * this.samples.count / this.samples.capacity;
	}

	public boolean isReady()
	{
		return this.samples.isFull();
	}

	public synchronized FitResult getResult()
	{
		// Fitted at most once per fill; reset() clears the cache so the next full buffer is fitted
		// again.
		if (this.result == null && this.samples.isFull())
		{
			this.result = this.samples.fitSphere();
		}
		return this.result;
	}
}
