package com.dorrolia.rni.index.internal;

/** A string or binary field value for a {@link RESRNIField}, usable as
 * data to be indexed or stored and as a term query specification.
 */
public final class RESRNIFieldSpec extends RESRNIQuerySpec{

	/**
	 * An enum of the fields accessed by specification.
	 */
	private final RESRNIField field;

	/**
	 * The field field value provided as a {@link String} value.
	 */
	private final String stringValue;

	/**
	 * The fields field value provided as an array (byte []) of bytes.
	 */
	private final byte[] bytesValue;

	/**
	 * The boost the field is indexed with.
	 */
	private final float boost;

	/**
	 * Construct a named field for use in queries and storage purposes.
	 * @param field The field name as specified through the enum for
	 * supported fields
	 * @param value The field value as a {@link String}.
	 */
	public RESRNIFieldSpec(RESRNIField field, String value) {
		super(true);
		this.field = field;
		this.stringValue = value;
		// At most one value is set. If null is passed as the value, both stay null and both
		// getters then throw.
		this.bytesValue = null;
		// A boost of 1.0 leaves scores unchanged.
		this.boost = 1.0F;
	}

	/**
	 * Construct a named field for use in queries and storage purposes.
	 * @param field The field name as specified through the enum for
	 * supported fields
	 * @param value The field value as a {@link String}.
	 * @param boost The boost of the field.
	 */
	public RESRNIFieldSpec(RESRNIField field, String value, float boost) {
		super(true);
		this.field = field;
		this.stringValue = value;
		this.bytesValue = null;
		this.boost = boost;
	}

	/**
	 * Construct a named field for use in queries and storage purposes.
	 * @param field The field name as specified through the enum for
	 * supported fields
	 * @param value The field value as an array (byte []) of bytes.
	 */
	public RESRNIFieldSpec(RESRNIField field, byte[] value) {
		super(true);
		this.field = field;
		this.stringValue = null;
		// The array is kept as given, not copied, so later changes by the caller show up in this
		// spec.
		this.bytesValue = value;
		this.boost = 1.0F;
	}

	/**
	 * Get the field.
	 * @return The field this value belongs to.
	 */
	public RESRNIField getField(){
		return field;
	}

	/**
	 * Get theDocFields String value
	 * @return The String value of the DocField
	 */
	public String getStringValue()
	{
		if (stringValue == null)
		{
			throw new RuntimeException("No string value in this field.");
		}
		return stringValue;
	}

	/**
	 * Get the fields binary value.
	 * @return The field's binary value. Throws a RuntimeException if the field has no binary value.
	 */
	public byte[] getBinaryValue(){
		if(bytesValue == null){
			throw new RuntimeException("No binary value in this field.");
		}
		return bytesValue;
	}

	/**
	 * Checks if the value this field holds is binary.
	 * @return <code>true</code> if a binary value or <code>false</code> if a {@link String} is instead provided.
	 */
	public boolean isBinary(){
		return bytesValue != null;
	}

	/**
	 * The boost the field is indexed with.
	 * @return The boost value assigned to this field. The default boost is 1.
	 */
	public float getBoost(){
		return boost;
	}

	@Override
	public <T> T accept(RESRNIQueryVisitor<T> qv) {
		// Visiting always goes through getStringValue, so a binary spec throws here. The boost
		// overload of termQuery is used even when the boost is the default 1.
		return qv.termQuery(this, this.field, getStringValue(), boost);
	}
}
