package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryVariableStringData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * This module can perform mathematical expressions.
 *
 * TODO Non-numeric operators, like sin, cos, tan, etc...
 * 
 */
public class RepositoryFunctionMath extends
        AbstractRepositoryFunction {

    /**
     * Pattern used when no second argument is given. It has no fraction digits and rounds with
     * DecimalFormat's default half-even mode, so 2.5 becomes "2" and 3.5 becomes "4".
     */
    public final static String DEFAULT_FORMAT = "0";

    RepositoryVariableStringData source = null;

    RepositoryVariableStringData decimalFormat = null;

    public RepositoryFunctionMath(
            List<RepositoryVariableStringData> arguments, Long id, String name) {
        super(arguments, id, name);
        // The first argument is the expression. An empty argument list makes get(0) throw
        // IndexOutOfBoundsException.
        source = arguments.get(0);
        if (arguments.size() > 1) {
            // An optional second argument holds a DecimalFormat pattern. Any further arguments are
            // not read here.
            decimalFormat = arguments.get(1);
        }
    }

    @Override
    public void invoke(RepositoryModule module, Repository repository)
            throws FunctionException {
        String data = null;
        try {
            data = source.getData(repository).toString();
        } catch (Exception e) {
            throw new FunctionException("Can't get data.", e);
        }

        // Evaluation errors leave as MathFunctionExceptions, NumberFormatException or
        // EmptyStackException, not wrapped in FunctionException. The format argument is then never
        // read.
        double dValue = compute(data);

        String format;
        if (this.decimalFormat != null) {
            try {
                format = this.decimalFormat.getData(repository).toString();
            } catch (Exception e) {
                throw new FunctionException("Can't get data for format.", e);
            }
        } else {
            format = DEFAULT_FORMAT;
        }

        // The decimal separator is forced to '.', so a pattern like "0.00" gives "3.14" under any
        // default locale. All other symbols, including those printed for Infinity and NaN, still
        // come from the default locale.
        DecimalFormatSymbols formsymbols = new DecimalFormatSymbols();
        formsymbols.setDecimalSeparator('.');
        // This local variable shadows the decimalFormat field.
        DecimalFormat decimalFormat = new DecimalFormat(format, formsymbols);
        String sValue = decimalFormat.format(dValue);

        try {
            module.setValue(sValue);
        } catch (Exception e) {
            throw new FunctionException("Can't set value.", e);
        }
    }

    /**
     * Parses and evaluates the given expression.
     *
     * @throws MathFunctionExceptions if nothing could be parsed or the expression is malformed
     */
    public static double compute(String data) {
        OPParser parser = new OPParser(data);
        Queue<OP> ops = parser.parse();
        // Empty input, or input made only of unrecognised characters such as "abc", yields no
        // tokens.
        if (ops.isEmpty()) {
            throw new MathFunctionExceptions(
                    "No operands nor operators where parsed from the data string");
        } else {
            double dValue = execute(ops);
            return dValue;
        }
    }

    /**
     * The execute use a very simple shunting yard algorithm.
     */
    private static double execute(Queue<OP> ops) {
        // For "1+2*3", + is stacked over the end marker and * over +. The end of input then
        // executes * (giving 6) and + (giving 7), and the end marker meets the end and finishes.
        // With equal precedence the stacked operator runs first, so "1-2-3" is -4.
        Stack<Operator> operators = new Stack<Operator>();
        Stack<Operand> operands = new Stack<Operand>();
        OP next = null;
        // Start with a dummy end of line.
        // This will never get executed, but it gets popped from the stack along
        // with the first operator.
        Operator current = new EndOfExpressionOperator();
        boolean done = false;

        while (!done) {
            if (next == null) {
                // peek returns null once the queue is empty, and getAction treats that as the end
                // of the expression.
                next = ops.peek();
            }
            if (next instanceof Operand) {
                next = ops.poll();
                operands.add((Operand) next);
                next = null;
            } else {
                char action = getAction((Operator) next, current);
                switch (action) {
                // done
                case 'd':
                    done = true;
                    continue;
                case 's':
                    next = ops.poll();
                    operators.add(current);
                    current = (Operator) next;
                    next = null;
                    continue;
                case 'x':
                    // next is kept, so after the top two operands are folded into one and the
                    // operator beneath becomes current, the same input is checked again.
                    current.execute(operators, operands);
                    current = operators.pop();
                    continue;
                // The end of input was reached while a left parenthesis was current.
                case 'e':
                    throw new MathFunctionExceptions(
                            "Missing right parenthesis");
                default:
                    throw new MathFunctionExceptions(
                            "Unhandled situation, next: '"
                                    + next
                                    + "' current: '"
                                    + current
                                    + "' stack: "
                                    + operators
                                    .toString());
                }
            }
        }

        // The result is the top operand. With no operand at all, as for "()", pop throws
        // EmptyStackException. Operands left beneath it are ignored, so "1 2" gives 2.
        Operand answer = operands.pop();
        return answer.getNumericValue();
    }

    /**
     * Returns the appropriate action for a given input operator and a given
     * stacked operator. A missing input operator counts as end of expression.
     */
    private static char getAction(Operator input, Operator old) {
        // Types start at 1, so row and column 0 are never read. A right parenthesis is first
        // stacked on its left one (row 3), then executed on the next input (row 4).
        return actions[old.getType()][input == null ? 5 : input.getType()];
    }

    /**
     * When using the shunting yard algorithm this table is consulted for all
     * actions. Rows are the stacked operator type, columns the input operator
     * type: 1 is + and -, 2 is *, / and %, 3 is left parenthesis, 4 is right
     * parenthesis, 5 is end of expression. Actions: s = stack, x = execute,
     * d = done, e = error.
     */
    private final static char[][] actions = new char[][] {
            { '?', '?', '?', '?', '?', '?' },
            { '?', 'x', 's', 's', 'x', 'x' },
            { '?', 'x', 'x', 's', 'x', 'x' },
            { '?', 's', 's', 's', 's', 'e' },
            { '?', 'x', 'x', 'x', 'x', 'x' },
            { '?', 's', 's', 's', 's', 'd' }, };

    /**
     * Class that parses a string into operands and operators.
     *
     */
    private static class OPParser {
        StringBuilder sb = new StringBuilder();

        Queue<OP> ops = new LinkedList<OP>();

        /**
         * -1 means no token has been started yet. These parser kinds are separate from the OP
         * types used by the action table.
         */
        int type = -1; // 1 = number, 2 = +, 3 = -, 4 = *, 5 = /, 6 = %, 7 =
        // (, 8 = )
        int i = 0;

        String data;

        public OPParser(String data) {
            this.data = data;
        }

        private Queue<OP> parse() {
            i = 0;
            while (i < data.length()) {
                switch (data.charAt(i)) {
                case '+':
                    checkChar(2);
                    break;
                case '-':
                    checkChar(3);
                    break;
                case '*':
                    checkChar(4);
                    break;
                case '/':
                    checkChar(5);
                    break;
                case '%':
                    checkChar(6);
                    break;
                case '(':
                    checkChar(7);
                    break;
                case ')':
                    checkChar(8);
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                    checkChar(1);
                    break;
                default:
                    checkChar(0);
                    break;
                }
                ++i;
            }

            // Flushes the last token, because no following character has ended it.
            if (sb.length() > 0) {
                prevTypeDone();
            }

            return ops;
        }

        /**
         * A character of a different kind ends the current token, and one of the same kind is
         * appended to it. So "12.5" is one number and "--" a single minus, but each parenthesis is a
         * token of its own. Spaces are kind 0 and split numbers, so "1 2" gives two operands.
         */
        private void checkChar(int expected) {
            if (type < 0) {
                // no previous string to append to
                type = expected;
            }
            if (type != expected || (expected >= 7 && sb.length() > 0)) {
                // the current string has terminated
                prevTypeDone();

                type = expected;
                sb = new StringBuilder();
            }
            sb.append(data.charAt(i));
        }

        private void prevTypeDone() {
            OP op = null;
            switch (type) {
            case 1: // number
                op = new NumericOperand(sb.toString());
                break;
            case 2: // +
                op = new AddOperator();
                break;
            case 3: // -
                op = new MinusOperator();
                break;
            case 4: // *
                op = new MultiplyOperator();
                break;
            case 5: // /
                op = new DivideOperator();
                break;
            case 6: // %
                op = new ModulusOperator();
                break;
            case 7: // (
                op = new LeftParOperator();
                break;
            case 8: // )
                op = new RightParOperator();
                break;
            default:
                // Unrecognised characters are printed to standard output and dropped.
                System.out.println("Ignoring string '" + sb.toString() + "'.");
            }
            if (op != null) {
                ops.add(op);
            }
        }

    }

    private static abstract class OP {
        public int type = -1;

        OP(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Class that represents a operator of the type +, -, * and / and others.
     * Currently only the four basic mathematical types are implemented
     * (including modulus).
     *
     */
    private abstract static class Operator extends OP {

        Operator(int type) {
            super(type);
        }

        /**
         * The right operand is popped first, so for "7-2" last is 2 and first is 7, giving 5. A
         * leading minus such as "-1" finds only one operand and fails with "Missing operand".
         */
        public void execute(Stack<Operator> operators, Stack<Operand> operands) {
            Operand last = null;
            Operand first = null;
            if (operands.isEmpty()) {
                throw new MathFunctionExceptions("There are no operands");
            }
            last = operands.pop();
            if (operands.isEmpty()) {
                throw new MathFunctionExceptions("Missing operand");
            }
            first = operands.pop();
            operands.add(execute(first, last));
        }

        public abstract Operand execute(Operand first, Operand last);
    }

    /**
     * Class that contains an operand. Currently only numeric operands
     * implemented.
     *
     */
    private abstract static class Operand extends OP {

        Operand(String value, int type) {
            super(type);
        }

        public abstract double getNumericValue();

        public abstract String getStringValue();
    }

    /**
     * Class that implements a numerical operand.
     *
     */
    private static class NumericOperand extends Operand {
        double value;

        NumericOperand(String value) {
            super(value, 1);
            // A malformed number such as "." or "1.2.3" throws NumberFormatException while
            // parsing.
            this.value = Double.valueOf(value);
        }

        NumericOperand(double value) {
            super("", 1);
            this.value = value;
        }

        @Override
        public double getNumericValue() {
            return this.value;
        }

        @Override
        public String getStringValue() {
            return String.valueOf(this.value);
        }

        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Class that implements the + operator.
     *
     */
    private static class AddOperator extends Operator {

        AddOperator() {
            super(1);
        }

        public String toString() {
            return "+";
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return new NumericOperand(first.getNumericValue() + last.getNumericValue());
        }
    }

    /**
     * Class that implements the - operator.
     *
     */
    private static class MinusOperator extends Operator {

        MinusOperator() {
            super(1);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return new NumericOperand(first.getNumericValue() - last.getNumericValue());
        }

        public String toString() {
            return "-";
        }
    }

    /**
     * Class that implements the * operator.
     *
     */
    private static class MultiplyOperator extends Operator {
        MultiplyOperator() {
            super(2);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return new NumericOperand(first.getNumericValue() * last.getNumericValue());
        }

        public String toString() {
            return "*";
        }
    }

    /**
     * Class that implements the / operator.
     *
     */
    private static class DivideOperator extends Operator {
        DivideOperator() {
            super(2);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            // This is double division, so dividing by zero gives Infinity or NaN instead of an
            // exception.
            return new NumericOperand(first.getNumericValue() / last.getNumericValue());
        }

        public String toString() {
            return "/";
        }
    }

    /**
     * Class that implements the % operator.
     *
     */
    private static class ModulusOperator extends Operator {
        ModulusOperator() {
            super(2);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            // The floating remainder keeps the sign of the left operand, so "(0-7)%3" is -1.
            return new NumericOperand(first.getNumericValue() % last.getNumericValue());
        }

        public String toString() {
            return "%";
        }
    }

    /**
     * Class that represents the left paranthedis in a expression.
     */
    private static class LeftParOperator extends Operator {

        LeftParOperator() {
            super(3);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return null;
        }

        @Override
        public void execute(Stack<Operator> operators, Stack<Operand> operands) {
            // Row 3 of the action table never yields 'x', so as long as the table and the types
            // agree this is never reached.
            throw new MathFunctionExceptions(
                    "Should not execute a left paranthesis.");
        }

        public String toString() {
            return "(";
        }
    }

    /**
     * Class that represents the right paranthesis in a expression.
     */
    private static class RightParOperator extends Operator {

        RightParOperator() {
            super(4);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return null;
        }

        @Override
        public void execute(Stack<Operator> operators, Stack<Operand> operands) {
            // A matched right parenthesis sits directly on its left one, so the pair is removed
            // without touching operands. With anything else beneath it, as for a stray ")",
            // nothing is popped and the ")" is dropped.
            if (operators.peek() instanceof LeftParOperator) {
                operators.pop(); // remove left paranthesis
            }
        }

        public String toString() {
            return ")";
        }
    }

    /**
     * Class that represents the end of an expression.
     */
    private static class EndOfExpressionOperator extends Operator {

        /**
         * This must match row 5 and column 5 of the action table.
         */
        public static final int TYPE = 5;

        EndOfExpressionOperator() {
            super(TYPE);
        }

        @Override
        public Operand execute(Operand first, Operand last) {
            return first;
        }

        public String toString() {
            return "EoE";
        }
    }

    /**
     * Unchecked, so it passes out of invoke without being wrapped.
     */
    public static class MathFunctionExceptions extends RuntimeException {

        private static final long serialVersionUID = -2193349872319271479L;

        public MathFunctionExceptions(String message) {
            super(message);
        }

        public MathFunctionExceptions(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
