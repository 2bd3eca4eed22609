// An Entity whose value reaches extraValue past its base value (Entity.getValue()).
public class RangeEntity extends Entity {
	public int extraValue = 0;

	RangeEntity(String name, int extraValue) {
		super(name);
		this.extraValue = extraValue;
	}
}
