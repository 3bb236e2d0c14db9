/*
 * Interprets script blocks read from a binary resource, with all state kept in static fields.
 * initialize clears old data and loads block 0 together with the header that sizes the flag array
 * and the block table, and loadBlock turns each command into a short array. run keeps calling step
 * while the script is running and ready. step runs the built-in negative codes itself and passes
 * other codes to GameMain2.instance.handleCommand after clearing ready, so run returns until it is
 * called again. Nested blocks go through callStack, and when the outermost block ends, stop
 * switches the game to nextState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  剧本脚本解释器。
 */
public class ScriptRunner {

    /**
     *  当前命令的参数。
     */
    public static short[] args;
    /**
     *  保存当前剧本的全局变量。
     */
    public static byte[] flags;

    /**
     * String arguments store an index into this pool; releaseBlock blanks slots to "" rather than
     * removing them, so later indices stay valid, and readArg reuses blank slots.
     */
    public static Vector strings = new Vector();

    /**
     *     保存当前剧本的命令物件。
     */
    public static short[][][] scripts;

    /**
     *  调用堆栈。
     *  每个条目保存块编号（第一个短整数）和光标位置（第二个短整数）。
     * 进入一个新的块时，当前块和光标位置被压入堆栈，光标移动到新块的开头。
     */
    static short[][] callStack;
    /**
     *  调用堆栈的当前深度。
     */
    static byte stackDepth;
    /**
     *  当前块。
     */
    static short currentBlock;
    /**
     *     当前光标位置。
     * 光标位置是正在运行的剧本命令的命令指针。
     */
    static short cursor;

    /**
     *  脚本是否正在运行。
     */
    static boolean running;
    /**
     *  是否可以继续执行下一条命令；等待游戏处理命令时为 false。
     */
    static boolean ready;

    //文件路径  
    static String resourcePath;
    static String headerPath = "/rh.bin";
    /**
     *  脚本停止后切换到的游戏状态。
     */
    static int nextState = 3;
    /**
     *  初始化
     * @param path 剧本资源路径
     */
    static void initialize( String path ) {
        // reset sets callStack and args to null, so both are rebuilt below.
        reset();

        // An exception here is swallowed, and running and ready then keep whatever values they had
        // before.
        try {
            resourcePath = path;

            // Eight nesting levels; each row holds a block number and the cursor of its enter
            // command.
            callStack = new short[ 8 ][ 2 ];
            stackDepth = 0;
            //选择第一个块运行。
            currentBlock = 0;
            cursor = 0;

            // Passing false makes readHeader allocate flags and the scripts table, so this first
            // load must come before any load with skipped set to true.
            loadBlock( currentBlock, false );
            // Holds only the values (not the types) of up to eight arguments of the command being
            // run.
            args = new short[ 8 ];

            running = true;
            ready = true;
        } catch( Exception e ) {
        }
    } 
    /**
     * 读取header
     * @param stream    输入流
     * @param skipArray 是否跳过
     */
    private static void readHeader( DataInputStream stream, boolean skipArray ) {
        // Read errors are swallowed, so flags or scripts may stay unallocated.
        try {
            //读取全局变量大小
            short size = stream.readShort();
            // size has already been read; skipping size + 2 passes the flag bytes and the two-byte
            // block count, leaving the stream at the block offset table.
            if( skipArray ) {
                //跳过全局变量段
                stream.skip( size + 2 );
            } else {
                //为全局变量设置空间
                flags = new byte[ size ];
                //读取全局变量
                for( int i = 0; i < size; i++ ) {
                    flags[ i ] = stream.readByte();
                }
                //读取剧本块数量
                scripts = new short[ stream.readShort() ][][];
            }
        } catch( Exception e ) {
        }
    }

    /**
     *     加载指定的剧本块。
     * 
     * 剧本文件句式:
     * 头部:     全局变量大小、全局变量、剧本块数量
     * int *N:   各剧本块的偏移索引
     * 
     * 剧本块
     * word:     numCommands       命令数量
     * command *N: 命令
     * 
     * 命令
     * word:     code              指令命令
     * byte:     numArgs           参数数量
     * arg *N:   参数
     * 
     * 参数
     * byte:     argType           参数种类
     * 之后为数值，或者（类型 13、14）字符串长度和字符
     * @param block   块
     * @param skipped 为 true 时跳过全局变量段，且已加载的块不再重复读取
     */
    static void loadBlock( int block, boolean skipped ) {
        try {
            //选择读取模式
            switch( 2 ) {
                //按块编号选择资源文件
                case 1:
                    StringBuffer b = new StringBuffer();
                    b.append( "/r" );
                    b.append( block );
                    b.append( ".bin" );
                    resourcePath = b.toString();
                    break;
                //使用当前资源文件
                case 2:
                    // With skipped true, a block already in scripts is not read again; with false
                    // it is always re-read and the flags are reloaded from the file.
                    if( skipped ) {
                        //跳过已读取了剧本
                        if( scripts[ block ] != null ) {
                            return;
                        }
                    }
                    break;
                //按块编号范围选择资源文件
                case 3:
                    if( skipped ) {
                        //跳过已读取了剧本
                        if( scripts[ block ] != null ) {
                            return;
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append( "/r" );
                    for( int i = 0; i < BattleUtil.blockLimits.length; i++ ) {
                        if( block <= BattleUtil.blockLimits[ i ] ) {
                            buffer.append( i );
                            break;
                        }
                    }
                    buffer.append( ".bin" );
                    resourcePath = buffer.toString();
                    break;
            }
            //获取剧本文件
            DataInputStream dis = new DataInputStream( resourcePath.getClass().getResourceAsStream( resourcePath ) );
            //载入头部
            readHeader( dis, skipped );
            //跳至该块的偏移索引
            dis.skip( block * 4 );
            //跳至指定的剧本块数据
            dis.skip( dis.readInt() );
            //读取命令数量
            short numCommands = dis.readShort();
            // The stream has skipped block * 4 bytes to this block's int entry, then skipped that
            // entry's value counted from the end of the entry, and it now sits at the command
            // count.
            scripts[ block ] = new short[ numCommands ][];
            //循环读取命令
            for( int i = 0; i < numCommands; i++ ) {
                //当前位置
                int op = 0;
                //指令命令
                short cmd = dis.readShort();
                //参数数量
                short numArgs = dis.readByte();
                //条件指令每个条件占5个短整数并附加跳转长度，否则每个参数占2个短整数。
                if( cmd == -1 ) {
                    // Two conditions give 2 + 10 + 1 = 13 shorts: code, count, two groups of
                    // type1, value1, operator, type2, value2, then the skip count at index 12.
                    scripts[ block ][ i ] = new short[ 2 + numArgs * 5 + 1 ];
                } else {
                    // Three arguments give 8 shorts: code, count, then type/value pairs at indices
                    // 2 to 7, which is the layout step and executeAssignment index into.
                    scripts[ block ][ i ] = new short[ 2 + numArgs * 2 ];
                }
                //保存指令代码中
                scripts[ block ][ i ][ op++ ] = cmd;
                //保存指令参数数量
                scripts[ block ][ i ][ op++ ] = numArgs;
                //遍历参数列表
                for( int k = 0; k < numArgs; k++ ) {
                    // readArg writes a type and a value, so op moves by 2; the comparison operator
                    // is one raw byte stored between the two values.
                    if( cmd == -1 ) {
                        //读取第1个数值
                        readArg( dis, scripts[ block ][ i ], op );
                        op += 2;

                        //读取比较法则
                        scripts[ block ][ i ][ op++ ] = dis.readByte();

                        //读取第2个数值
                        readArg( dis, scripts[ block ][ i ], op );
                        op += 2;
                    } else {
                        //读取参数
                        readArg( dis, scripts[ block ][ i ], op );
                        op += 2;
                    }
                }
                //如果是判断指令，读取条件不成立时跳过的命令数
                if( cmd == -1 ) {
                    // Stored last, so executeBranch can find it at length - 1 whatever the number
                    // of conditions.
                    scripts[ block ][ i ][ op++ ] = dis.readShort();
                }
            }
            //关闭连接
            dis.close();
        } catch( Exception e ) {
        }
    }
    /**
     *     从内存中删除命令的剧本，并将存储的字符串从剧本中删除。 
     * @param block 块编号
     */
    private static void releaseBlock( int block ) {
        // Out-of-range block numbers and other errors are swallowed.
        try {
            if( scripts[ block ] == null ) {
                return;
            }
            //删除块剧本
            for( int i = 0; i < scripts[ block ].length; i++ ) {
                // Only commands with non-negative codes are scanned; commands with negative codes,
                // including conditions whose groups are 5 shorts wide, keep their pool strings.
                if( scripts[ block ][ i ][ 0 ] >= 0 ) {
                    //获取参数数量
                    short numArgs = scripts[ block ][ i ][ 1 ];
                    for( int j = 0; j < numArgs; j++ ) {
                        //参数类型
                        short type = scripts[ block ][ i ][ 2 + j * 2 ];
                        //字符替换空字符
                        if( type == 13 || type == 14 ) {
                            //字符索引
                            short index = scripts[ block ][ i ][ 3 + j * 2 ];
                            // Blanking keeps the index positions of other strings unchanged.
                            strings.setElementAt( "", index );
                        }
                    }
                }
            }
            //删除对应的剧本块
            scripts[ block ] = null;
        } catch( Exception e ) {
        }
    }
    /**
     *     清除所有已加载的剧本、字符串、全局变量和调用堆栈。
     */
    public static void reset() {
        // Only the command arrays are dropped; scripts and its block rows stay allocated until
        // readHeader replaces scripts.
        if( scripts != null ) {
            for( int i = 0; i < scripts.length; i++ ) {
                if( scripts[ i ] != null ) {
                    for( int j = 0; j < scripts[ i ].length; j++ ) {
                        scripts[ i ][ j ] = null;
                    }
                }
            }
        }
        // String indices restart at 0 for the next script.
        strings.removeAllElements();

        args = null;
        flags = null;

        if( callStack != null ) {
            for( int i = 0; i < callStack.length; i++ ) {
                callStack[ i ] = null;
            }
            // Set to null here, so callStack must be rebuilt by initialize before any push or pop.
            callStack = null;
        }

    }
    /**
     *     从剧本文件中读取一个参数，并以（类型，值）两个短整数写入数组。
     * 字符串参数（类型 13、14）存入字符串池，值为其索引。
     * 
     * @param stream DataInputStream   数据输入流
     * @param array short[]            资源数组
     * @param offset    int                     偏移量
     */
    private static void readArg( DataInputStream stream, short[] array, int offset ) {
        // If reading fails, nothing is written to array, and those slots keep their zero values.
        try {
            //获取参数类型
            byte argType = stream.readByte();
            //参数值
            short v = 0;
            // Any type not listed reads no value bytes and stores value 0 together with its type.
            switch( argType ) {
                //短整数参数
                case 17:
                case 12:
                case 11:
                case 10:
                    // executeAssignment and compareCondition treat a type 10 value as an index
                    // into flags.
                    v = stream.readShort();
                    break;
                //字符串参数
                case 14:
                case 13:
                    String s = "";
                    //字符串长度
                    short strLen = stream.readShort();
                    for( int i = 0; i < strLen; i++ ) {
                        //读取字符串中的文字
                        s += stream.readChar();
                    }

                    // The first blank slot is reused; with a pool of ["a", "", "b"], the new
                    // string goes to index 1 and v becomes 1.
                    boolean foundSlot = false;
                    //寻找一个空的字符串项
                    for( int i = 0; i < strings.size(); i++ ) {
                        String string = ( String )strings.elementAt( i );
                        if( string != null
                            && string.equals( "" ) ) {
                            //保存字符串
                            strings.setElementAt( s, i );
                            //保存查寻值
                            v = ( short )i;

                            s = null;
                            foundSlot = true;

                            break;
                        }
                    }

                    //没有空项，则保存字符串入字符串池
                    if( !foundSlot ) {
                        // With no blank slot, a pool of size 3 grows to 4 and v becomes 3.
                        strings.addElement( s );
                        //使用最后的字符串项作为保存位置
                        v = ( short )( strings.size() - 1 );
                    }

                    s = null;
                    break;
                //字节参数
                case 15:
                case 16:
                    // The byte is sign-extended, so 0xFF is stored as -1.
                    v = stream.readByte();
                    break;
                case 18:
                    v = stream.readByte();
                    break;
            }
            //保存参数和参数类型
            array[ offset++ ] = argType;
            // offset is local, so the caller moves its own position by 2.
            array[ offset++ ] = v;
        } catch( Exception e ) {
        }
    }
    /**
     *     执行当前的赋值命令。 
     */
    private static void executeAssignment() {
        //获取参数数量
        short numArgs = scripts[ currentBlock ][ cursor ][ 1 ];
        //非法参数
        if( numArgs < 2 || numArgs > 4 ) {
            // A 3-argument command passes this check but matches neither branch below, so it
            // changes nothing.
            return;
        }
        //目标变量索引
        short flagBytePointer = scripts[ currentBlock ][ cursor ][ 3 ];
        // Argument 0 (indices 2 and 3) is the target; its value is used as a flags index whatever
        // its type. Argument 1 (indices 4 and 5) is the source.
        if( numArgs == 2 ) {
            short src = 0;
            //是变量，则获取变量所代表的值
            if( scripts[ currentBlock ][ cursor ][ 4 ] == 10 ) {
                // Type 10 reads the flag at that index; any other type is used as a literal.
                src = flags[ scripts[ currentBlock ][ cursor ][ 5 ] ];
            } else {
                src = scripts[ currentBlock ][ cursor ][ 5 ];
            }
            //设置目标变量的值为src
            flags[ flagBytePointer ] = ( byte )src;
        } else if( numArgs == 4 ) {
            // Four arguments: the first operand is at indices 4 and 5, the operator argument at 6
            // and 7, and the second operand at 8 and 9.
            short srcV1 = 0;
            if( scripts[ currentBlock ][ cursor ][ 4 ] == 10 ) {
                srcV1 = flags[ scripts[ currentBlock ][ cursor ][ 5 ] ];
            } else {
                srcV1 = scripts[ currentBlock ][ cursor ][ 5 ];
            }
            //运算符
            short operator = scripts[ currentBlock ][ cursor ][ 7 ];
            // The operator is the value at index 7; its type at index 6 is not checked, and an
            // unknown operator leaves the target unchanged.
            short srcV2 = 0;
            if( scripts[ currentBlock ][ cursor ][ 8 ] == 10 ) {
                srcV2 = flags[ scripts[ currentBlock ][ cursor ][ 9 ] ];
            } else {
                srcV2 = scripts[ currentBlock ][ cursor ][ 9 ];
            }
            //操作结果
            switch( operator ) {
                //加
                case 6:
                    // The result is cast to byte, so it wraps: 100 + 50 stores -106.
                    flags[ flagBytePointer] =( byte )( srcV1 + srcV2 );
                    break;
                //减
                case 7:
                    flags[ flagBytePointer] = ( byte )( srcV1 - srcV2 );
                    break;
                //乘
                case 8:
                    // 20 * 10 = 200 wraps to -56.
                    flags[ flagBytePointer] = ( byte )( srcV1 * srcV2 );
                    break;
                //除
                case 9:
                    // A zero divisor throws here; step() catches it and moves past this
                    // command.
                    flags[ flagBytePointer] = ( byte )( srcV1 / srcV2 );
                    // Integer division truncates toward zero: -7 / 2 stores -3.
                    break;
            }
        }
    }
    /**
     *     执行当前的条件命令，条件不成立时跳过指定数量的命令。 
     */
    private static void executeBranch() {
        //获取比较数量
        short numArgs = scripts[ currentBlock ][ cursor ][ 1 ];
        //进行遍历比较
        for( int i = 0; i < numArgs; i++ ) {
            //条件不成立时跳过
            if( !( compareCondition(
                    //第1个数值类型
                    scripts[ currentBlock ][ cursor ][ 2 + i * 5 ],
                    //第1个数值
                    scripts[ currentBlock ][ cursor ][ 2 + i * 5 + 1 ],
                    //比较法则
                    scripts[ currentBlock ][ cursor ][ 2 + i * 5 + 2 ],
                    //第2个数值类型
                    scripts[ currentBlock ][ cursor ][ 2 + i * 5 + 3 ],
                    //第2个数值
                    scripts[ currentBlock ][ cursor ][ 2 + i * 5 + 4 ] ) ) ) {
                //要跳过的命令数
                short skipCount = scripts[ currentBlock ][ cursor ][ scripts[ currentBlock ][ cursor ].length - 1 ];
                //跳至下一个指令命令
                cursor += skipCount;
                //结束方法
                return;
            }
        }
    }
    /**
     *  比较条件
     * @param flagType1     第1个数值类型
     * @param flagValue1    第1个数值
     * @param method        比较方式
     * @param flagType2     第2个数值类型
     * @param flagValue2    第2个数值
     * @return              true：执行，false：不执行
     */
    private static boolean compareCondition( int flagType1, int flagValue1, int method, int flagType2, int flagValue2 ) {
        // Any type other than 10 uses the value as a literal.
        if( flagType1 == 10 ) {
            flagValue1 = flags[ flagValue1 ];
        }
        if( flagType2 == 10 ) {
            flagValue2 = flags[ flagValue2 ];
        }
        // Method codes 10 to 15 are the six comparisons; any other code returns false, which makes
        // executeBranch skip.
        switch( method ) {
            case 10:
                return flagValue1 == flagValue2;
            case 11:
                return flagValue1 != flagValue2;
            case 12:
                return flagValue1 < flagValue2;
            case 13:
                return flagValue1 > flagValue2;
            case 14:
                return flagValue1 <= flagValue2;
            case 15:
                return flagValue1 >= flagValue2;
        }
        return false;
    }
    /**
     *     switch to the run the specific block, first loading
     * 切换在特定的块执行指令, 首先load这个块如果需要的话  
     * 
     * @param block  the block to load
     */
    static void selectBlock( int block ) {
        // Clearing stackDepth means that ending this block stops the script instead of returning
        // to a caller.
        running = true;
        ready = true;
        currentBlock = ( short )block;
        //设置命令指针位置
        cursor = 0;
        //新的剧本不返回到旧的调用者
        stackDepth = 0;

        //载入剧本
        if( scripts[ currentBlock ] == null ) {
            // Loaded with skipped true, so the flags keep their current values.
            loadBlock( currentBlock, true );
        }
    }

    /**
     *     运行当前块，直到脚本停止或需要等待游戏处理命令。 
     */
    static void run() {
        // Setting ready again lets a call after the game finishes a command resume the loop. The
        // loop ends when a game command clears ready, the script stops, or the cursor passes the
        // end of the block.
        ready = true;
        while( running
               && ready
               //执行当前剧本指令
               && cursor < scripts[ currentBlock ].length ) {
            step();
        }
    }

    /**
     *     停止脚本运行并切换到下一个游戏状态。
     */
    static void stop() {
        running = false;
        GameMain2.instance.setState( nextState );
        nextState = 3;
        ActorMotion.setMotion( 0, 0, true );
    }
    /**
     *     执行当前光标处的命令，然后前进到下一条命令。
     */
    private static void step() {
        // Any exception in a command is caught below, and the command is passed over by advance.
        try {
            //光标越界时不执行
            if( cursor < 0 
                || cursor >= scripts[ currentBlock ].length ) {
                // Returns without advancing, so run's loop condition is what ends.
                return;
            }
            //读取剧本指令
            short cmd = scripts[ currentBlock ][ cursor ][ 0 ];
            //如果不是条件指令则读取参数
            if( cmd != -1 ) {
                //读取参数数量
                short numArgs = scripts[ currentBlock ][ cursor ][ 1 ];
                //从剧本中读取参数
                int offset = 3;
                // args has 8 entries; a command with more than 8 arguments throws and is
                // skipped.
                for( int i = 0; i < numArgs; i++ ) {
                    //读取参数
                    args[ i ] = scripts[ currentBlock ][ cursor ][ offset ];
                    //跳到下一个参数值的位置
                    offset += 2;
                }
            }
 
            //执行
            switch( cmd ) {
                //条件判断
                case -1:
                    // All conditions must hold. On the first one that fails, the skip count is
                    // added, and advance below adds one more: with skip count 2 at cursor 5,
                    // execution goes on at 8, so commands 6 and 7 are passed over.
                    executeBranch();
                    break;
                //进入参数指定的块，并在需要时加载它
                case -2:
                    // pushBlock changes currentBlock to args[0] and the cursor to 0, loadBlock
                    // loads that block if it is not yet in memory, and the return skips advance so
                    // the new block starts at command 0.
                    pushBlock();
                    loadBlock( currentBlock, true );
                    return;
                //块结束：有上一级块则返回，否则结束脚本
                case -3:
                    // popBlock puts the cursor back on the caller's enter command, and advance
                    // below moves past it. Without a caller, the return keeps advance from running
                    // after stop.
                    if( stackDepth > 0 ) {
                        popBlock();
                    } else {
                        stop();
                        return;
                    }
                    break;
                //结束剧本
                case -4:
                    // finishBlock sets the cursor to the block length, and advance then makes it
                    // length + 1, so advance's equality test does not call stop a second time.
                    finishBlock();
                    break;
                //加载块
                case -5:
                    // Only loads the block; the current block and cursor do not change.
                    loadBlock( args[ 0 ], true );
                    break;
                //释放块
                case -6:
                    // Frees the block's pool strings, so a later readArg may reuse their indices.
                    releaseBlock( args[ 0 ] );
                    break;
                //赋值
                case -7:
                    executeAssignment();
                    break;

                default:
                    //交给游戏处理，并等待处理完成
                    ready = false;
                    // Only values are passed, without their types; entries of args past numArgs
                    // still hold the previous command's values.
                    GameMain2.instance.handleCommand( cmd, args );
                    break;
            }
            //前进到下一条命令
            advance();
        } catch( Exception e ) {
            //出错的命令被跳过
            advance();
        }

    }
    /**
     *     前进到下一条命令；块结束时返回上一级块，没有上一级块时停止脚本。 
     */
    private static void advance() {
        // Called after every command, including game commands, so the cursor already points past
        // the command the game is handling.
        cursor++;
        // A loop, because the caller can also be at its last command: with the enter command at
        // index 4 of a 5-command caller, the cursor returns to 4, then becomes 5, which equals the
        // length, so the loop unwinds again or stops.
        while( cursor == scripts[ currentBlock ].length ) {
            //返回上一级剧本
            if( stackDepth > 0 ) {
                //越过调用者的进入命令
                popBlock();
                // The restored cursor is on the caller's enter command, and this increment keeps
                // that block from being entered again.
                cursor++;
            }
            //则停止所有剧本运行
            else {
                stop();
                // Returning leaves the cursor equal to the length, and run's loop ends because
                // running is false.
                return;
            }
        }
    }
    /**
     *  将当前块和光标位置压入调用堆栈，并跳转到参数指定的块。
     */
    private static void pushBlock() {
        // The saved cursor is the enter command itself; popBlock and advance depend on this and
        // move one past it.
        try {
            // callStack has 8 entries; a ninth nested entry throws, is caught, and the enter
            // command is skipped with the current block unchanged.
            callStack[ stackDepth ][ 0 ] = currentBlock;
            //记录指令地址信息
            callStack[ stackDepth ][ 1 ] = cursor;
            stackDepth++;
            //设置当前剧本
            currentBlock = args[ 0 ];
            //设置剧本指令
            cursor = 0;
        } catch( Exception e ) {
            // The enter command is passed over here, and step returns without advancing, so the
            // cursor moves by only one. loadBlock then finds the unchanged current block already
            // loaded.
            advance();
        }
    }
    /**
     *     设置恢复到前一剧本   
     */
    private static void popBlock() {
        // Every caller checks that stackDepth is greater than 0 first, so the index here is not
        // negative.
        try {
            stackDepth--;
            //还原上一次剧本
            currentBlock = callStack[ stackDepth ][ 0 ];
            //指令执行位置
            cursor = callStack[ stackDepth ][ 1 ];
        } catch( Exception e ) {
        }
    }

    /**
     *  结束当前剧本：清空调用堆栈，将光标移到块末尾并停止运行。
     */
    private static void finishBlock() {
        // Errors are swallowed; if stop throws, the stack and cursor are already reset.
        try {
            stackDepth = 0;
            cursor = ( short )scripts[ currentBlock ].length;
            //停止所有剧本
            stop();
        } catch( Exception e ) {
        }
    }

    /**
     * Writes exactly flags.length bytes without a length prefix, so readData must be called while
     * flags has the same size.
     */
    public static void writeData( DataOutputStream stream ) throws IOException {
        for( int i = 0; i < ScriptRunner.flags.length; i++ ) {
            stream.writeByte( flags[ i ] );
        }
    }
    /**
     * Reads one byte for each current flag; a save with a different flag count would misalign any
     * data that follows it in the stream.
     */
    public static void readData( DataInputStream dis ) throws IOException {
        for( int i = 0; i < ScriptRunner.flags.length; i++ ) {
            flags[ i ] = dis.readByte();
        }
    }
    /**
     *  清当前的数据。
     */
    public static void clearData() {
        // Zeroes the flags in place; flags must already be allocated by initialize.
        for( int i = 0; i < ScriptRunner.flags.length; i++ ) {
            flags[ i ] = 0;
        }
    }
}
